/*
 * Removes entries from the shared cached-manager store after a method annotated
 * @CachedManagerInvalidate finishes. The key is built the same way as in CachedManagerGetAspect,
 * from cachedAttributeType plus the first @CachedManagerIdParam argument. An invalidating method
 * must therefore declare the same type and id parameter as the matching getter, or it removes a
 * different key. The provider is injected through the setter and must be present before any
 * advised method runs.
 */
package com.pb.spectrum.platform.server.common.cache.cachedmanager;

import com.pb.spectrum.api.remoting.cache.CachedManagerIdParam;
import com.pb.spectrum.api.remoting.cache.CachedManagerInvalidate;

import java.lang.annotation.Annotation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class CachedManagerInvalidateAspect {

    private static final Logger logger = LoggerFactory.getLogger(CachedManagerInvalidateAspect.class);

    private CachedManagerInvalidationProvider cacheInvalidationProvider;

    public void setCachedManagerInvalidationProvider(CachedManagerInvalidationProvider cacheInvalidationProvider) {
        this.cacheInvalidationProvider = cacheInvalidationProvider;
    }

    @After(value = "invalidateCacheMethod(manager)")
    public void afterInvalidateCacheMethod(JoinPoint jp, Object manager) {
        String attributeName = getAttributeName(jp);
        logger.debug("Invalidating cache for {}.{}", attributeName);
        cacheInvalidationProvider.invalidateCacheItem(attributeName);
    }

    /**
     * Unlike the get aspect, this uses execution(), which matches inside the annotated method
     * itself, so it applies whether or not the target is a proxy.
     */
    @Pointcut("execution(@com.pb.spectrum.api.remoting.cache.CachedManagerInvalidate * *(..)) && target(manager)")
    public void invalidateCacheMethod(Object manager) {
        //this method is only a point cut ref
    }

    private String getAttributeName(JoinPoint jp) {
        MethodSignature signature = (MethodSignature) jp.getSignature();
        CachedManagerInvalidate cacheInvalidate = signature.getMethod().getDeclaredAnnotation(CachedManagerInvalidate.class);
        if (cacheInvalidate == null) {
            logger.warn("No @CachedManagerInvalidate found for method " + signature);
        }
        Object[] args = jp.getArgs();
        String attributeName = cacheInvalidate.cachedAttributeType();
        Annotation[][] paramAnnos = signature.getMethod().getParameterAnnotations();
        boolean foundParam = false;
        // Only the first annotated parameter is used: type "user" with id 7 removes the key
        // "user.7", and with no annotated parameter the plain key "user" is removed.
        for (int x = 0; x < paramAnnos.length; x++) {
            for (Annotation currentAnno : paramAnnos[x]) {
                if (currentAnno.annotationType().equals(CachedManagerIdParam.class)) {
                    attributeName = attributeName + "." + args[x];
                    foundParam = true;
                    break;
                }
            }
            if (foundParam) {
                return attributeName;
            }
        }
        return attributeName;
    }


}
