package com.sun.cacao.container.j5core.impl;

import java.util.logging.Level;
import java.util.logging.Logger;


/**
 * Default Uncaught Exception Handler
 */
public class Java5UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    
    /**
     * 16 KB held only so it can be dropped on OutOfMemoryError, giving the logging below some free
     * heap.
     */
    private static byte [] reservedSpace = new byte [16 * 1024];
  
    /**
     * Logger
     */
    
    private static Logger logger = Logger.getLogger(loadClass("com.sun.cacao.container.j5core.impl.Java5UncaughtExceptionHandler").getPackage().getName());
    
    
    /**
     * Handles uncaught exceptions
     * Dumps the uncaught exceptions to the log and the console
     */
    
    public void uncaughtException(Thread t, Throwable e)  {
        try {
            
            if (e instanceof OutOfMemoryError) {
                // We have got a OutOfMemoryError, we need now probably to release
                // the reserved space in order to have a better chance of handling
                // this error.
                if (reservedSpace != null) {
                    reservedSpace = null;                    
                }
            }   
            
            logger.log(Level.SEVERE, "THREAD DEATH - UNCAUGHT THROWABLE : " +
                    e.getMessage());
            
            // Any Error, not only OutOfMemoryError, is logged as fatal, though only
            // OutOfMemoryError exits here.
            if (e instanceof Error) {
                logger.log(Level.SEVERE, "VM ERROR - WILL EXIT VM");
            }
            
            logger.log(Level.SEVERE, "STACK TRACE", e);
            
            System.err.println("THREAD DEATH - UNCAUGHT THROWABLE");
            e.printStackTrace();
            
        } finally {
            
            // Runs even if logging itself failed; after an OutOfMemoryError the VM exits with
            // status 1, so the Cacao handler below is reached only for other throwables.
            if (e instanceof OutOfMemoryError) { 
                
                /* There is no way we can guarantee it will work to use the vm with that 
                 * kind of memory constraints afterwards. Sorry we have to do
                 * that.
                 */
                
                System.exit(1);
            }
            
            //Now forward to Cacao default uncaught handler
            com.sun.cacao.container.impl.UncaughtExceptionHandler.uncaughtException(t, e);
        }
    }
    
    
    /**
     * Set this default handler
     */
    public static void init() {
        // Replaces any default handler already installed for every thread in the VM.
        Thread.setDefaultUncaughtExceptionHandler(new Java5UncaughtExceptionHandler());
    }
    
        static Class loadClass (String className) {
            try {
                try {
                    return Class.forName(className);
                } catch (java.lang.ClassNotFoundException e) {
                    // initCause returns Throwable, not Error, so the result is rethrown through
                    // rethrow to keep this method free of a checked throws clause.
                    throw new java.lang.NoClassDefFoundError().initCause(e);
                }
            } catch (Throwable undeclared) {
                // rethrows the checked Throwable returned by initCause without declaring it
                throw rethrow(undeclared);
            }
        }
        
        
        /**
         * Generic sneaky throw: the unchecked cast to T lets a checked Throwable leave without a
         * throws clause; the RuntimeException return type only lets callers write "throw
         * rethrow(x)".
         */
        private static <T extends java.lang.Throwable> RuntimeException rethrow(Throwable x) throws T { 
            throw (T)x; 
        }
        
        
        
}
