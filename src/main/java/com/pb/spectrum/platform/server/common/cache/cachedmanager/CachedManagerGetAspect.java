/*
 * Caches the results of calls to methods annotated @CachedManagerGet in a shared store reached
 * through CachedManagerGetProvider. The around advice wraps each such call. When the target object
 * is a java.lang.reflect.Proxy, it builds a key from the annotation's cachedAttributeType plus the
 * first @CachedManagerIdParam argument. It returns the stored value if there is one; otherwise it
 * runs the call and stores a non-null result. Calls on targets that are not proxies skip the cache
 * entirely.
 */
package com.pb.spectrum.platform.server.common.cache.cachedmanager;

import com.pb.spectrum.api.remoting.cache.CachedManagerGet;
import com.pb.spectrum.api.remoting.cache.CachedManagerIdParam;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class CachedManagerGetAspect {

    private static final Logger logger = LoggerFactory.getLogger(CachedManagerGetAspect.class);

    /**
     * Injected through the setter below; the advice calls it without a check, so it must be set
     * before any advised call runs.
     */
    private CachedManagerGetProvider cachedManagerGetProvider;

    public void setCachedManagerGetProvider(CachedManagerGetProvider cachedManagerGetProvider) {
        this.cachedManagerGetProvider = cachedManagerGetProvider;
    }

    @Around(value = "getCacheMethod(manager)")
    public Object aroundGetCacheMethod(ProceedingJoinPoint jp, Object manager) throws Throwable {
        // Only proxied targets are cached, so a direct call on a local implementation always runs
        // the real method.
        if (Proxy.isProxyClass(manager.getClass())) {
            String attributeName = getAttributeName(jp);
            logger.debug("Checking cache for {}.{}", attributeName);
            Serializable cachedValue = cachedManagerGetProvider.getCachedValue(attributeName);
            // A miss and a stored null look the same here, so a method that returns null is run
            // again on every call and nothing is stored for it.
            if (cachedValue == null) {
                // The cast requires the advised method to return a Serializable value; otherwise a
                // ClassCastException is raised after the method has already run.
                cachedValue = (Serializable) jp.proceed();
                if (cachedValue != null) {
                    cachedManagerGetProvider.putCachedValue(attributeName, cachedValue);
                }
            }
            return cachedValue;
        } else {
            return jp.proceed();
        }
    }

    /**
     * call() matches at the call sites of annotated methods, and target(manager) binds the called
     * object for the proxy check.
     */
    @Pointcut("call(@com.pb.spectrum.api.remoting.cache.CachedManagerGet * *(..)) && target(manager)")
    public void getCacheMethod(Object manager) {
        //this method is only a pointcut ref
    }

    private String getAttributeName(JoinPoint jp) {
        MethodSignature signature = (MethodSignature) jp.getSignature();
        CachedManagerGet cacheGet = signature.getMethod().getDeclaredAnnotation(CachedManagerGet.class);
        if (cacheGet == null) {
            logger.warn("No @CachedManagerGet found for method " + signature);
        }
        Object[] args = jp.getArgs();
        // Example: cachedAttributeType "user" with argument 42 on the annotated parameter gives
        // the key "user.42"; with no annotated parameter the key is just "user".
        String attributeName = cacheGet.cachedAttributeType();
        Annotation[][] paramAnnos = signature.getMethod().getParameterAnnotations();
        boolean foundParam = false;
        // Only the first parameter carrying @CachedManagerIdParam counts; the early return ends
        // the scan after it.
        for (int x = 0; x < paramAnnos.length; x++) {
            for (Annotation currentAnno : paramAnnos[x]) {
                if (currentAnno.annotationType().equals(CachedManagerIdParam.class)) {
                    // String concatenation turns a null argument into the text "null", giving keys
                    // such as "user.null".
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
