/*
 * Holds one idea's stored properties: key, author id and name, creation time, title, description,
 * why text, business model text, and the like and comment counts. The empty constructor and
 * setters let the database fill an idea it reads back. The full constructor sets every field at
 * once, and the mask constructor forwards to it after zeroing the counts its mask selects.
 */
package zendevik.bestidea.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * An idea as stored under ideas/<key>. The property names are the keys the database queries
 * (authorUid, likesNumber, commentsCounter).
 */
public final class Idea {
    /**
     * The key repeats the name of the node the idea lives under, so an idea read back still
     * carries its own key.
     */
    private String key;
    private String authorUid;
    private long creationDate;
    private String authorFullName;
    private String title;
    private String description;
    private String whyText;
    private String businessModelText;
    private int likesNumber;
    private int commentsCounter;

    /**
     * Needed by the database to read an idea back.
     */
    public Idea() {
    }

    public Idea(String key, String authorUid, long creationDate, String authorFullName, String title,
                String description, String whyText, String businessModelText, int likesNumber,
                int commentsCounter) {
        // Each argument is copied straight into its field with no checks, so null texts and
        // negative counts are kept as given.
        this.key = key;
        this.authorUid = authorUid;
        this.creationDate = creationDate;
        this.authorFullName = authorFullName;
        this.title = title;
        this.description = description;
        this.whyText = whyText;
        this.businessModelText = businessModelText;
        this.likesNumber = likesNumber;
        this.commentsCounter = commentsCounter;
    }

    /**
     * Defaults constructor: bit 8 of mask leaves likesNumber at 0, bit 9 commentsCounter.
     */
    public Idea(String key, String authorUid, long creationDate, String authorFullName, String title,
                String description, String whyText, String businessModelText, int likesNumber,
                int commentsCounter, int mask, DefaultConstructorMarker marker) {
        // Worked example: mask 256 sets likesNumber to 0 and keeps commentsCounter, 512 does the
        // reverse, and 768 (256 + 512) zeroes both. Other bits of mask have no effect here.
        this(key, authorUid, creationDate, authorFullName, title, description, whyText, businessModelText,
                (mask & 256) != 0 ? 0 : likesNumber, (mask & 512) != 0 ? 0 : commentsCounter);
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getAuthorUid() { return authorUid; }
    public void setAuthorUid(String authorUid) { this.authorUid = authorUid; }
    public long getCreationDate() { return creationDate; }
    public void setCreationDate(long creationDate) { this.creationDate = creationDate; }
    public String getAuthorFullName() { return authorFullName; }
    public void setAuthorFullName(String authorFullName) { this.authorFullName = authorFullName; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getWhyText() { return whyText; }
    public void setWhyText(String whyText) { this.whyText = whyText; }
    public String getBusinessModelText() { return businessModelText; }
    public void setBusinessModelText(String businessModelText) { this.businessModelText = businessModelText; }
    public int getLikesNumber() { return likesNumber; }
    public void setLikesNumber(int likesNumber) { this.likesNumber = likesNumber; }
    public int getCommentsCounter() { return commentsCounter; }
    public void setCommentsCounter(int commentsCounter) { this.commentsCounter = commentsCounter; }
}
