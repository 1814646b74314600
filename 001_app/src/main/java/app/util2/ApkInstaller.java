package app.util2;

/**
 * The app and package facts under the name the payment and update code uses; the static members are
 * those of {@link AppUtils}.
 */
public class ApkInstaller extends AppUtils {
}
