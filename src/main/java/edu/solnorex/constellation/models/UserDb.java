/*
 * Maps User objects to rows of the users table and back through the injected SQLite adapter.
 * Writes go through contentValuesForUser and reads through getUser, so both use the KEY_ columns
 * that CREATE_STATEMENT defines. addOrUpdateUser looks a user up by id and then updates or inserts
 * inside one transaction, and both fetchUser methods throw UserNotFoundException when no row
 * matches.
 */
package edu.solnorex.constellation.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.solnorex.constellation.contracts.User;
import edu.solnorex.constellation.infrastructure.sqlite.SystemSqliteAdapter;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class UserDb {
    @Inject
    private SystemSqliteAdapter sqliteAdapter;

    public static final String DATABASE_TABLE = "users";

    /**
     * Column names shared by the create statement, the write values and the read mapping; a table
     * built with other names would no longer match these.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_AVATAR_URL = "avatarUrl";
    private static final String KEY_EMAIL_ADDRESS = "emailAddress";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_LAST_NAME = "lastName";
    private static final String KEY_ROLE = "role";
    private static final String KEY_USER_DEFINED_ID = "userDefinedId";

    public static final String DROP_STATEMENT = "drop table if exists " + DATABASE_TABLE + ";";
    /**
     * The id column is an INTEGER PRIMARY KEY, which SQLite treats as the row id, so ids are
     * unique and inserting an id already present fails.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE + "(" +
            KEY_ID + " INTEGER PRIMARY KEY, " +
            KEY_USER_DEFINED_ID + " TEXT, " +
            KEY_FIRST_NAME + " TEXT, " +
            KEY_LAST_NAME + " TEXT, " +
            KEY_EMAIL_ADDRESS + " TEXT, " +
            KEY_AVATAR_URL + " TEXT, " +
            KEY_ROLE + " TEXT " +
            ");";

    /**
     * A found row leads to an update, while UserNotFoundException leads to an insert; the lookup
     * and the write share one transaction.
     */
    public void addOrUpdateUser(User user) {
        sqliteAdapter.beginTransaction();
        try {
            fetchUser(user.getId());
            updateUser(user);
            sqliteAdapter.setTransactionSuccessful();
        } catch (UserNotFoundException ex) {
            addUser(user);
            // The transaction commits after either the update or the insert, and only when it
            // went through.
            sqliteAdapter.setTransactionSuccessful();
        } finally {
            sqliteAdapter.endTransaction();
        }
    }

    public void addUser(User user) {
        // The row keeps the user's own id rather than a generated one, and insertOrThrow raises an
        // error if that id is already stored, which is why addOrUpdateUser looks first.
        sqliteAdapter.insertOrThrow(DATABASE_TABLE, contentValuesForUser(user));
    }

    public void updateUser(User user) {
        // Matches the row by id; the values also carry the id, so it is rewritten with the same
        // value, and no matching row means nothing changes.
        sqliteAdapter.update(DATABASE_TABLE, contentValuesForUser(user),
                KEY_ID + " = ?",  new String[] { String.valueOf(user.getId()) });
    }

    private ContentValues contentValuesForUser(User user) {
        ContentValues values = new ContentValues();

        values.put(KEY_ID, user.getId());
        values.put(KEY_AVATAR_URL, user.getAvatarUrl());
        values.put(KEY_EMAIL_ADDRESS, user.getEmailAddress());
        values.put(KEY_FIRST_NAME, user.getFirstName());
        values.put(KEY_LAST_NAME, user.getLastName());
        values.put(KEY_ROLE, user.getRole());
        values.put(KEY_USER_DEFINED_ID, user.getUserDefinedId());

        return values;
    }

    /**
     * Returns only the first matching row and closes the cursor on both the found and the
     * not-found path.
     */
    public User fetchUser(long userId) throws UserNotFoundException {
        Cursor userCursor = sqliteAdapter.query(DATABASE_TABLE, KEY_ID + " = ?",
                new String[] { String.valueOf(userId) });

        if (userCursor.moveToNext()) {
            User user = getUser(userCursor);
            userCursor.close();
            return user;
        } else {
            userCursor.close();
            throw new UserNotFoundException();
        }
    }

    /**
     * Same as the id lookup, but matches the userDefinedId column against the given name.
     */
    public User fetchUser(String username) throws UserNotFoundException {
        Cursor userCursor = sqliteAdapter.query(DATABASE_TABLE, KEY_USER_DEFINED_ID + " = ?",
                new String[] { username });

        if (userCursor.moveToNext()) {
            User user = getUser(userCursor);
            userCursor.close();
            return user;
        } else {
            userCursor.close();
            throw new UserNotFoundException();
        }
    }

    /**
     * Returns every stored user sorted by userDefinedId ascending; an empty table gives an empty
     * list.
     */
    public List<User> fetchAll() {
        Cursor userCursor = sqliteAdapter.query(DATABASE_TABLE, KEY_USER_DEFINED_ID + " ASC");

        ArrayList<User> users = new ArrayList<User>();

        while (userCursor.moveToNext()) {
            User user = getUser(userCursor);
            users.add(user);
        }

        userCursor.close();
        return users;
    }

    /**
     * Columns are found by name, so their order in the table does not matter; the id is read
     * through getInt.
     */
    private User getUser(Cursor userCursor) {
        User user = new User();

        user.setId(userCursor.getInt(userCursor.getColumnIndex(KEY_ID)));
        user.setAvatarUrl(userCursor.getString(userCursor.getColumnIndex(KEY_AVATAR_URL)));
        user.setEmailAddress(userCursor.getString(userCursor.getColumnIndex(KEY_EMAIL_ADDRESS)));
        user.setFirstName(userCursor.getString(userCursor.getColumnIndex(KEY_FIRST_NAME)));
        user.setLastName(userCursor.getString(userCursor.getColumnIndex(KEY_LAST_NAME)));
        user.setRole(userCursor.getString(userCursor.getColumnIndex(KEY_ROLE)));
        user.setUserDefinedId(userCursor.getString(userCursor.getColumnIndex(KEY_USER_DEFINED_ID)));

        return user;
    }

    class UserNotFoundException extends Exception {

        private static final long serialVersionUID = -8723730964040776164L;
    }
}
