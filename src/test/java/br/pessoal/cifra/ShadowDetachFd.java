package br.pessoal.cifra;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the platform's fd hand-over, which Robolectric lacks: detachFd answers the
 * descriptor's number and leaves it open, no longer guarded by the ParcelFileDescriptor.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor detached;

    @Implementation
    protected int detachFd() {
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(detached, "mGuard"), "close");
        return getFd();
    }
}
