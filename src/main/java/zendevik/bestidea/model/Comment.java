/*
 * Holds one comment's key, text, creation time, author id and author name. The empty constructor
 * and setters let the database fill a comment it reads back, and the full constructor sets all
 * five fields at once for code that writes one.
 */
package zendevik.bestidea.model;

import java.util.Objects;

/**
 * A comment as stored under comments/<ideaKey>/<key>. Equal when every property is equal, so a
 * comment read back again matches the one in the list.
 */
public final class Comment {
    private String key;
    private String comment;
    private long creationDate;
    private String authorUid;
    private String authorFullName;

    /**
     * Needed by the database to read a comment back.
     */
    public Comment() {
    }

    public Comment(String key, String comment, long creationDate, String authorUid, String authorFullName) {
        this.key = key;
        this.comment = comment;
        this.creationDate = creationDate;
        this.authorUid = authorUid;
        this.authorFullName = authorFullName;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public long getCreationDate() { return creationDate; }
    public void setCreationDate(long creationDate) { this.creationDate = creationDate; }
    public String getAuthorUid() { return authorUid; }
    public void setAuthorUid(String authorUid) { this.authorUid = authorUid; }
    public String getAuthorFullName() { return authorFullName; }
    public void setAuthorFullName(String authorFullName) { this.authorFullName = authorFullName; }

    @Override
    public boolean equals(Object other) {
        // The instanceof test also rejects null, so equals(null) returns false without a separate
        // check.
        if (!(other instanceof Comment)) {
            return false;
        }
        Comment that = (Comment) other;
        // Objects.equals counts two null values as equal, so two comments that both lack the same
        // property still match.
        return creationDate == that.creationDate && Objects.equals(key, that.key)
                && Objects.equals(comment, that.comment) && Objects.equals(authorUid, that.authorUid)
                && Objects.equals(authorFullName, that.authorFullName);
    }

    @Override
    public int hashCode() {
        // Built from the same five fields that equals compares, so equal comments get equal hash
        // codes, as hash-based collections need.
        return Objects.hash(key, comment, creationDate, authorUid, authorFullName);
    }
}
