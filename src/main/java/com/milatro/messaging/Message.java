/*
 * A chat message's data as plain fields with getters and setters: its ids, type and text, and for
 * photo and video messages the local file and thumbnail paths to upload, beside their URLs.
 */
package com.milatro.messaging;

public final class Message {
    public enum Type {
        PHOTO, VIDEO, NOTIFICATION
    }

    /**
     * Every field starts null until its setter runs, and no setter checks the value it gets.
     */
    private String localId;
    private String conversationId;
    private String clientId;
    private Type type;
    private String text;
    private String filePath;
    private String thumbnail;
    /**
     * The URL fields are set on their own and are never derived from filePath or thumbnail.
     */
    private String fileUrl;
    private String thumbnailUrl;

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * The id of the user the stored row belongs to.
     */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The local file to upload.
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The local thumbnail file to upload.
     */
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
