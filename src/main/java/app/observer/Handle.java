package app.observer;

/** What a {@link LoaderListener} creates for an owner. */
public interface Handle {
}
