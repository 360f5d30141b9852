/*
 * Part of the Firebase Realtime Database stand-in: the error a failed operation reports. The
 * in-memory database fails only on a denied path; callers only read its message.
 */
package com.google.firebase.database;

public final class DatabaseError {
    static final DatabaseError PERMISSION_DENIED = new DatabaseError("Permission denied");

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
