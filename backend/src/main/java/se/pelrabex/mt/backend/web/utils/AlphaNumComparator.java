package se.pelrabex.mt.backend.web.utils;

/**
 * The tools library's alphanumeric order under the name the backend's query code uses: runs of
 * digits compare by their number, so "Model 2" comes before "Model 10".
 */
public class AlphaNumComparator extends se.pelrabex.mt.tools.text.AlphaNumComparator {
}
