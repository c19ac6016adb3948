package kd.bos.form.events;

/** Host stand-in: sees each list cell as it is packed. */
public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
