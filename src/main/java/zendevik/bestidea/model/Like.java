package zendevik.bestidea.model;

/**
 * A like as stored under likes/<ideaKey>/<userId>.
 */
public final class Like {
    private String userId;

    /**
     * Needed by the database to read a like back.
     */
    public Like() {
    }

    public Like(String userId) {
        this.userId = userId;
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
}
