package app.util2;

/** GUIDs under the name the order service uses; the static members are those of {@link GuidHelper}. */
public class UuidUtils extends GuidHelper {

    /** Same as {@link GuidHelper#generateGuidNow}. */
    public static java.util.UUID newId() {
        return generateGuidNow();
    }
}
