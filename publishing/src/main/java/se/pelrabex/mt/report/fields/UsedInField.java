package se.pelrabex.mt.report.fields;

import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

/**
 * The models an object takes part in, other than the model being written; the profile names it
 * "participatesIn".
 */
public class UsedInField extends ParticipatesInField {

    public UsedInField(ReportSettings profile, JsonData settings) {
        super(profile, settings);
    }
}
