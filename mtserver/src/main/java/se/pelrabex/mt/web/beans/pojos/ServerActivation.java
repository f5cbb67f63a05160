package se.pelrabex.mt.web.beans.pojos;

import java.io.Serializable;

/**
 * Body of POST /config/activate: the Base64 enveloped activation data issued for this server.
 */
public class ServerActivation implements Serializable {

    private String activationData;

    public String getActivationData() {
        return activationData;
    }

    public void setActivationData(String activationData) {
        this.activationData = activationData;
    }
}
