/*
 * Stand-in for a showcase (feature tour) library's config, under the shrunk name its callers use
 * (not served by any registry here): a(delay) sets the wait before the first item.
 */
package e.a.a.a;

public class j {
    long delay;

    public void a(long delay) {
        this.delay = delay;
    }
}
