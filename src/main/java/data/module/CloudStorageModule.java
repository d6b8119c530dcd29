/*
 * Cloud storage modules reuse ConcreteModule's executable location and provenance unchanged.
 */
package data.module;

/**
 * A module that moves files to or from cloud storage.
 */
public class CloudStorageModule extends ConcreteModule {

    private static final long serialVersionUID = 1L;
}
