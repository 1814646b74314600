package app.util2;

/**
 * The UI helper under the name part of the app calls it by ({@code UiUtils.showToast(...)},
 * {@code UiUtils.currentActivity}...): the static members are those of {@link UiHelper}.
 */
public class UiUtils extends UiHelper {
}
