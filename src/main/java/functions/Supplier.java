package functions;

public interface Supplier<T> {
    T get();
}
