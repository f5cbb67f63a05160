package se.pelrabex.extensions.store;

public interface MTCompleteSwimlaneModel extends MTSwimlaneModel {
}
