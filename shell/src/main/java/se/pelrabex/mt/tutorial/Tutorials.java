package se.pelrabex.mt.tutorial;

/**
 * The tutorials that guide a new user through the application; its logger also reports the
 * claims that change which tutorials are offered.
 */
public interface Tutorials {
}
