package app.runtime;

/** Helpers for handling fatal throwables. */
public abstract class Exceptions {

    /** Rethrows the given throwable if it is of a fatal type; otherwise returns normally. */
    public static void rethrowUnchecked(Throwable thrown) {
        // Non-fatal throwables fall through, and the method returns normally.
        if (thrown instanceof VirtualMachineError
            || thrown instanceof ThreadDeath
            || thrown instanceof InterruptedException
            || thrown instanceof ClassCircularityError
            || thrown instanceof ClassFormatError
            || thrown instanceof IncompatibleClassChangeError
            || thrown instanceof BootstrapMethodError
            || thrown instanceof VerifyError) {
            // InterruptedException is the only checked type listed, so it reaches the last branch
            // and is wrapped in a RuntimeException.
            if (thrown instanceof Error) {
                throw (Error)thrown;
            } else if (thrown instanceof RuntimeException) {
                throw (RuntimeException)thrown;
            } else {
                throw new RuntimeException(thrown);
            }
        }
    }

}
