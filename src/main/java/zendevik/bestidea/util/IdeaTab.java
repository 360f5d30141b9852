/*
 * Fixed set of three tab constants with no data or behaviour.
 */
package zendevik.bestidea.util;

public enum IdeaTab {Explore, Best, Mine}
