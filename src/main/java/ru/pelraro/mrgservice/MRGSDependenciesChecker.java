package ru.pelraro.mrgservice;

/**
 * Checks that the caller was built against this version of the library.
 */
class MRGSDependenciesChecker {
    static boolean hasSameVersion(String version) {
        // An exact string match; any other version, null included, gives false.
        return MRGSVersion.FRAMEWORK_VERSION.equals(version);
    }
}
