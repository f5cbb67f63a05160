package se.pelrabex.extensions.publish;

/**
 * Field content that a script function of the published site builds in the page.
 */
public interface DOMFieldContent extends FieldContent {

    @Override
    default String getContentID() {
        return "dom-manipulator";
    }

    /**
     * @return the name of the script function that builds the content
     */
    String getManipulatorFn();
}
