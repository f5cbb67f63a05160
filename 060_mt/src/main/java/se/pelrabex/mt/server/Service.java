package se.pelrabex.mt.server;

public interface Service {

    /**
     * Whether service provides (by annotation, exposure, grant, etc.) the method.
     * 
     * @param methodName
     * @return
     */
    boolean hasServiceMethod(String methodName);
}
