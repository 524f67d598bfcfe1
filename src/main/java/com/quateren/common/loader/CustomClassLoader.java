package com.quateren.common.loader;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * For classes not found through the parent or system class loader,
 * this class loader on request, tries to load class bytes,
 * invokes defineClass and resolves the loaded class using 
 * resolveClass method of ClassLoader class.
 * Classes defined by this loader are cached by name.
 */

public abstract class CustomClassLoader extends ClassLoader {

    // Logger
    private static Logger logger = LogManager.getLogger(CustomClassLoader.class);

    // Cache to hold loaded classes 
    private Hashtable<String, Class<?>> cachedClasses = new Hashtable<String, Class<?>>();

    /**
     * To load the class bytes.
     * 
     * @param className Name of the class
     * @return byte[] Class bytes
     */
    protected abstract byte[] loadClassBytes(String className);

    /**
     * Constructor which takes parent class loader 
     * as parameter for delegation to parent for
     * loading classes from it.
     * @param parent Parent classloader
     */
    public CustomClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // The single-argument form always asks for resolution.
        return loadClass(name, true);
    }

    /**
     * Synchronized so that the cache check and defineClass run as one step per loader, and a name
     * is never defined twice by it, which defineClass would reject with a LinkageError.
     */
    @Override
    public synchronized Class<?> loadClass(String name, boolean resolveClass)
            throws ClassNotFoundException {

        logger.trace("CustomClassLoader.loadClass(" + name + ", " + resolveClass + ")");

        // Only classes defined by this loader are cached, so parent or system classes are looked
        // up again by delegation on every call.
        Class<?> result = cachedClasses.get(name);

        if (result != null) {
            logger.trace("Returning class from cache...");
            return result;
        }

        // Parent-first: loadClassBytes is consulted only when delegation throws
        // ClassNotFoundException.
        try {
            /* 
             * This block loads classes from classpath using 
             * the parent classloader, or the system
             * classloader when there is no parent.
             */

            if (getParent() == null) {
                result = super.findSystemClass(name);
                logger.trace("Returning class from system classloader's classpath.");
            } else {
                result = getParent().loadClass(name);
                logger.trace("Returning class from parent classloader's classpath.");
            }

            return result;
        } catch (ClassNotFoundException c) {
            logger.trace("Couldnot find class either in parent classloader or system classloader.");
            /* 
             * This block loads the byte array (class bytes) 
             * of new class definition using class name.
             * Using defineClass, the byte array is formed into
             * class object for the corresponding name and
             * resolve the class if needed.
             */

            logger.trace("Loading class bytes...");
            byte[] data = loadClassBytes(name);

            // An empty array is not caught here; defineClass rejects it with a ClassFormatError.
            if (data == null) {
                logger.error("Could not load class bytes. Class bytes empty.");
                throw new ClassNotFoundException();
            }

            logger.trace("Invoking defineClass on loaded class bytes...");
            result = defineClass(name, data, 0, data.length);

            if (result == null) {
                logger.error("Class definition failed on loaded class bytes. May "
                    + "be malformed class definition.");
                throw new ClassFormatError();
            }
    
            // A cached class is returned as is, so a later call with resolveClass true does not
            // resolve it here.
            if (resolveClass) {
                logger.trace("Resolving the class...");
                resolveClass(result);
            }

            // Only classes defined without error are cached; after a failure the next call tries
            // again.
            cachedClasses.put(name, result);
            logger.trace("Returning loaded class...");
            return result;
        }
    }
}
