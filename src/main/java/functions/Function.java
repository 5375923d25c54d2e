package functions;

public interface Function<T, R> {
    R apply(T value);
}
