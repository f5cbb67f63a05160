/*
 * Carries one logged operation between LoggingBean, which serializes it to JSON, and LogProcessor,
 * which parses it back. JSON-B rebuilds it through the public no-argument constructor and the
 * setters.
 */
package se.pelrabex.mt.backend.ejb.beans;

public class LoggingDto {
    
    private String operationType;
    private String targetEntityType;
    /**
     * Typed as Object; LoggingBean stores the entity id string here.
     */
    private Object operationData;

    public LoggingDto() {
    }

    public LoggingDto(String operationType, String targetEntityType, Object operationData) {
        this.operationType = operationType;
        this.targetEntityType = targetEntityType;
        this.operationData = operationData;
    }
  
    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getTargetEntityType() {
        return targetEntityType;
    }

    public void setTargetEntityType(String targetEntityType) {
        this.targetEntityType = targetEntityType;
    }

    public Object getOperationData() {
        return operationData;
    }

    public void setOperationData(Object operationData) {
        this.operationData = operationData;
    }
}
