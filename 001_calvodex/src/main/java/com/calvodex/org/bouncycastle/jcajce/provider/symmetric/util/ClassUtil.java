/*
 * Loads a class by name through the class loader of a given class, so lookups resolve in that
 * class's context. When the given class has no loader (it was loaded by the bootstrap loader), it
 * falls back to the system class loader inside a privileged action. A class that cannot be found
 * yields null rather than an exception.
 */
package com.calvodex.org.bouncycastle.jcajce.provider.symmetric.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class ClassUtil
{
    public static Class loadClass(Class c, final String name)
    {
        try
        {
            ClassLoader cLoader = c.getClassLoader();
            
            // A null loader means the class came from the bootstrap loader, which cannot be asked
            // directly.
            if (cLoader != null)
            {
                return cLoader.loadClass(name);
            }
            else
            {
                // Runs with this class's own permissions, and any exception inside the action
                // becomes null; the outer catch covers only the direct loader branch.
                return (Class)AccessController.doPrivileged(new PrivilegedAction()
                {
                    public Object run()
                    {
                        try
                        {
                            return ClassLoader.getSystemClassLoader().loadClass(name);
                        }
                        catch (Exception e)
                        {
                            return null;
                        }
                    }
                });
            }
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }
}
