/*
 * Wraps one SQLite database of four tables and offers row-level reads and writes, each keyed by
 * the owning user id as well as the conversation or message id. getInstance keeps a single helper
 * per application context. Its constructor opens both database handles, so the tables are created
 * on first use. Deleting messages takes two steps: rows are first marked deleted, by deleteMessage
 * with removeRow false or by softDeleteMessages, and later removed by clearMessages.
 * getLastMessage skips marked rows.
 */
package app.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

/**
 * The local store of users, conversations, messages and participants. Conversations and messages
 * are held per user (user_id), so several accounts can share one device.
 */
public final class ConversationStore extends SQLiteOpenHelper {
    private static ConversationStore instance;

    private final Context context;
    public final SQLiteDatabase writableDb;
    public final SQLiteDatabase readableDb;

    private ConversationStore(Context context) {
        super(context, "milatro.db", null, 1);
        this.context = context;
        // Opening a handle here runs onCreate when the database file is new, so the tables exist
        // before any query.
        writableDb = getWritableDatabase();
        readableDb = getReadableDatabase();
    }

    /**
     * One store per application context.
     */
    public static synchronized ConversationStore getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A call with a different application context replaces the held instance; contexts are
        // compared by identity.
        if (instance == null || instance.context != appContext) {
            instance = new ConversationStore(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (id TEXT PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE conversations (id TEXT NOT NULL, user_id TEXT NOT NULL, pinned_msg_id TEXT,"
                + " last_msg_type TEXT, last_msg_text TEXT, PRIMARY KEY (id, user_id))");
        // Messages have no primary key: id is the server's id, local_id the client's, and deleted
        // holds 0 or 1.
        db.execSQL("CREATE TABLE messages (id TEXT, local_id TEXT, conversation_id TEXT NOT NULL, user_id TEXT NOT NULL,"
                + " type TEXT, text TEXT, file_path TEXT, thumbnail TEXT, file_url TEXT,"
                + " server_created_at INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE participants (conversation_id TEXT NOT NULL, user_id TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public User getUser(String userId) {
        Cursor cursor = readableDb.rawQuery("SELECT name FROM users WHERE id = ?", new String[]{userId});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User(userId);
            user.setName(cursor.getString(0));
            return user;
        } finally {
            cursor.close();
        }
    }

    public void insertUser(User user) {
        // A user id that is already stored violates the primary key, and execSQL throws
        // SQLException.
        writableDb.execSQL("INSERT INTO users (id, name) VALUES (?, ?)", new Object[]{user.id, user.name});
    }

    public void updateUser(User user) {
        // With no row for the id nothing changes; the user is not inserted.
        writableDb.execSQL("UPDATE users SET name = ? WHERE id = ?", new Object[]{user.name, user.id});
    }

    public Conversation getConversation(String convId, String userId) {
        Cursor cursor = readableDb.rawQuery("SELECT pinned_msg_id, last_msg_type, last_msg_text FROM conversations"
                + " WHERE id = ? AND user_id = ?", new String[]{convId, userId});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Conversation conversation = new Conversation();
            conversation.id = convId;
            conversation.clientId = userId;
            conversation.pinnedMessageId = cursor.getString(0);
            // Types are stored as enum names; a name that is not a constant makes valueOf throw.
            conversation.lastMessageType = cursor.isNull(1) ? null : Message.Type.valueOf(cursor.getString(1));
            conversation.lastMessageText = cursor.getString(2);
            return conversation;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the pinned message and the preview of the conversation's row for its user.
     */
    public void updateConversation(Conversation conversation) {
        // Matches on clientId as the user; with no stored row nothing is written, since UPDATE
        // does not insert.
        writableDb.execSQL("UPDATE conversations SET pinned_msg_id = ?, last_msg_type = ?, last_msg_text = ?"
                + " WHERE id = ? AND user_id = ?", new Object[]{conversation.pinnedMessageId,
                conversation.lastMessageType == null ? null : conversation.lastMessageType.name(), conversation.lastMessageText, conversation.id, conversation.clientId});
    }

    public void removeConversation(String convId, String userId) {
        writableDb.execSQL("DELETE FROM conversations WHERE id = ? AND user_id = ?", new String[]{convId, userId});
    }

    /**
     * Marks the message with server id msgId deleted and returns it, or null when it is not stored.
     * With removeRow false the row stays for softDeleteMessages and clearMessages to finish.
     */
    public Message deleteMessage(String convId, String msgId, String userId, boolean removeRow) {
        // The message is read before the change so the caller still gets its content after the row
        // is removed.
        Cursor cursor = readableDb.rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM messages"
                + " WHERE conversation_id = ? AND user_id = ? AND id = ?", new String[]{convId, userId, msgId});
        Message message;
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            message = readMessage(cursor);
        } finally {
            cursor.close();
        }
        String[] args = new String[]{convId, userId, msgId};
        if (removeRow) {
            writableDb.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ? AND id = ?", args);
        } else {
            writableDb.execSQL("UPDATE messages SET deleted = 1 WHERE conversation_id = ? AND user_id = ? AND id = ?", args);
        }
        return message;
    }

    /**
     * Marks the messages deleted, keeping their rows, and returns the newest server_created_at
     * among them (0 when none is stored).
     */
    public long softDeleteMessages(String convId, String userId, String[] ids) {
        String[] args = idArgs(convId, userId, ids);
        String in = placeholders(ids.length);
        // Example: ids {"a","b"} give the clause "(?,?)" and the args [convId, userId, "a", "b"].
        writableDb.execSQL("UPDATE messages SET deleted = 1 WHERE conversation_id = ? AND user_id = ? AND id IN " + in, args);
        // MAX covers every matching row, including rows marked before this call; it returns one
        // row even when nothing matches, and its value is then NULL.
        Cursor cursor = readableDb.rawQuery("SELECT MAX(server_created_at) FROM messages"
                + " WHERE conversation_id = ? AND user_id = ? AND id IN " + in, args);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes the rows of the messages.
     */
    public void clearMessages(String convId, String userId, String[] ids) {
        writableDb.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ? AND id IN " + placeholders(ids.length),
                idArgs(convId, userId, ids));
    }

    /**
     * The newest message not deleted, or null.
     */
    public Message getLastMessage(String convId, String userId) {
        // Rows without a server time keep the default 0 and sort last; when times are equal SQLite
        // may return either row.
        Cursor cursor = readableDb.rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM messages"
                + " WHERE conversation_id = ? AND user_id = ? AND deleted = 0 ORDER BY server_created_at DESC LIMIT 1",
                new String[]{convId, userId});
        try {
            return cursor.moveToFirst() ? readMessage(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The column order here is the index order readMessage reads, 0 to 7, so changing one means
     * changing both.
     */
    private static final String MESSAGE_COLUMNS =
            "local_id, conversation_id, user_id, type, text, file_path, thumbnail, file_url";

    private static Message readMessage(Cursor cursor) {
        Message message = new Message();
        message.setLocalId(cursor.getString(0));
        message.setConversationId(cursor.getString(1));
        message.setClientId(cursor.getString(2));
        message.setType(cursor.isNull(3) ? null : Message.Type.valueOf(cursor.getString(3)));
        message.setText(cursor.getString(4));
        message.setFilePath(cursor.getString(5));
        message.setThumbnail(cursor.getString(6));
        message.setFileUrl(cursor.getString(7));
        return message;
    }

    /** "(?,?,...)" with one placeholder per id. */
    private static String placeholders(int count) {
        // For count 3 this builds "(?,?,?)".
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    private static String[] idArgs(String convId, String userId, String[] ids) {
        // The first two slots fill the conversation_id and user_id placeholders that come before
        // IN in each query using these args.
        String[] args = new String[ids.length + 2];
        args[0] = convId;
        args[1] = userId;
        System.arraycopy(ids, 0, args, 2, ids.length);
        return args;
    }
}
