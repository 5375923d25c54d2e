package functions;

public interface Consumer2<T> {
    void accept(T value);
}
