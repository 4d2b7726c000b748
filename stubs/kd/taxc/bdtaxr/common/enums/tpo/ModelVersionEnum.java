// Replacement of the tax base module (kd.taxc.bdtaxr) for this project: declaration model versions.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum ModelVersionEnum {
    MODEL2("2.0"),
    MODEL3("3.0");

    private final String version;

    ModelVersionEnum(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
