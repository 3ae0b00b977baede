/*
 * Hands a bound client the service object itself, so the client can call its methods directly in
 * the same process.
 */
package net.mivorio.dev341420.app419979;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind. A bound screen gets the service itself through
 * serviceReference; the reference is weak, so a binder kept by the system does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

    /**
     * Callers must check get() for null, which it returns once the service has been collected.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
