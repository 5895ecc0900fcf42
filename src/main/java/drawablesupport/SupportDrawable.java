package drawablesupport;

/** Marks the app's own drawables; it has no members. */
public interface SupportDrawable {
}
