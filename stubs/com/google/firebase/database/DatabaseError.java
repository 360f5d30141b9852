/*
 * Part of the Firebase Realtime Database stand-in: the error a failed operation reports. The
 * in-memory database never fails, so nothing creates one; callers only read its message.
 */
package com.google.firebase.database;

public final class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
