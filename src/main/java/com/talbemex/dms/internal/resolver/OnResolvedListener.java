/*
 * Callback contract through which ResolverConsumer hands resolve outcomes to its registered
 * listeners: resolved content on success, or the payload together with its error code.
 */
package com.talbemex.dms.internal.resolver;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

public interface OnResolvedListener {

    void onResolvedWithPayoff(ResolvedContent payoffCPM);

    void onResolvedUnknown(ResolvedContent resolvedContent);

    void onError(Payload payload, Resolver.ResolveError errorCode);
}
