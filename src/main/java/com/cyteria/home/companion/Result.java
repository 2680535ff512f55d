/*
 * Holds the outcome of one step as either a value or the throwable that stopped it; success only
 * means no throwable was stored, so a Result built with a null throwable also counts as
 * successful.
 */
package com.cyteria.home.companion;

/**
 * The outcome of one step: either a result or the throwable that stopped it.
 */
public class Result<T> {
    private T _result;
    private Throwable _throwable;

    public Result(T result) {
        _result = result;
    }

    public Result(Throwable throwable) {
        _throwable = throwable;
    }

    public boolean isSuccessfull() {
        return _throwable == null;
    }

    public T getResult() {
        return _result;
    }

    public Throwable getThrowable() {
        return _throwable;
    }
}
