package ru.pelraro.mrgservice;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

/**
 * Class for providing work with Java-reflection technology
 *
 * Contains static wrappers for Java-reflection methods
 * and nested class for object-oriented working with reflection
 */
class MRGSReflection {

   /**
    * When false, reflection failures are only logged and callers get null or an unchanged
    * Instance; when true they are rethrown wrapped in RuntimeException.
    */
   static boolean THROW_EXCEPTIONS = false;

   private MRGSReflection() {
   }

   /**
    * Successful lookups are cached, so a class found once is reported as existing without another
    * load.
    */
   static boolean isClassExists(String qualifier) {
      try {
         ReflectionCache.getClass(qualifier);
         return true;
      } catch (ClassNotFoundException e) {
         return false;
      }
   }

   /**
    * Sets static field in specified class to passed value
    * @param qualifair - target class name
    * @param fieldName - field name to set
    * @param value - new value
    */
   static void setStaticField(String qualifair, String fieldName, Object value) {
      try {
         Class clazz = ReflectionCache.getClass(qualifair);
         // getField finds public fields only, including inherited ones; non-public fields fail and
         // are logged.
         Field field = clazz.getField(fieldName);
         field.set(null, value);
      } catch (Exception ex) {
         MRGSLog.error(String.format("[REFLECTION] Fail to set static field %s.%s via reflection", qualifair, fieldName), ex);
         if(THROW_EXCEPTIONS)
            throw new RuntimeException(ex);
      }
   }

   /**
    * Calles dynamic method on passed object
    * @param obj - object on which method should be called
    * @param method - method name to call
    * @return Object value of the method call
    */
   static Object invokeDynamicMethod(Object obj, String method) {
      // An empty types array matches only the no-argument overload.
      return invokeDynamicMethod(obj, method, new Class<?>[0]);
   }

   /**
    * Calles dynamic method on passed object with passed arguments
    * @param obj - object on which method should be called
    * @param method - method name to call
    * @param types - types of arguments
    * @param args - arguments for method
    * @return Object value of the method call
    */
   static Object invokeDynamicMethod(Object obj, String method, Class[] types, Object... args) {
      // A null args array skips this check and is passed to invoke as no arguments. Mismatched
      // counts always throw, whatever THROW_EXCEPTIONS says, because this sits outside the try.
      if(args != null && args.length != types.length) { // don't match -> probably developer error
         throw new RuntimeException(String.format("Number of passed types (%d) "
                                                + "does not match number of passed arguments (%d)", types.length, args.length));
      }
      try {
         Class clazz = obj.getClass();
         // getMethod matches public methods only and needs exact parameter types; primitive
         // parameters must be given as int.class and the like, not their wrapper classes.
         Method m = clazz.getMethod(method, types);
         // the object's class may be a library's hidden one behind a public interface
         m.setAccessible(true);
         return m.invoke(obj, args);
      } catch (Exception ex) {
         // A null obj also lands here, and calling getClass on it while building this message
         // throws a NullPointerException out of the method.
         MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", obj.getClass().getName(), method), ex);
         if(THROW_EXCEPTIONS)
            throw new RuntimeException(ex);
         // Null here cannot be told apart from a method that really returned null or is void.
         return null;
      }
   }

   /**
    * Calles static method in specified class
    * @param qualifair - target class name
    * @param method - method name to call
    */
   static void invokeStaticMethod(String qualifair, String method) {
      invokeStaticMethod(qualifair, method, new Class<?>[0]);
   }

   /**
    * Calles static method in specified class with passed arguments
    * @param qualifair - target class name
    * @param method - method name to call
    * @param types - types of arguments
    * @param args - arguments for method
    */
   static void invokeStaticMethod(String qualifair, String method, Class<?>[] types, Object... args) {
      if(args != null && args.length != types.length) { // don't match -> probably developer error
         throw new RuntimeException(String.format("Number of passed types (%d) "
                                                + "does not match number of passed arguments (%d)", types.length, args.length));
      }
      try {
         Class clazz = ReflectionCache.getClass(qualifair);
         Method m = clazz.getMethod(method, types);
         // Any return value is discarded; use invokeStaticMethodWithResult to get it.
         m.invoke(null, args);
      } catch (Exception ex) {
         MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", qualifair, method), ex);
         if(THROW_EXCEPTIONS)
            throw new RuntimeException(ex);
      }
   }

   /**
    * Calles static method in specified class and return value of called method
    * @param qualifier - target class name
    * @param method - method name to call
    * @return Object value of the method call
    */
   static Object invokeStaticMethodWithResult(String qualifier, String method) {
      return invokeStaticMethodWithResult(qualifier, method, new Class<?>[0]);
   }

   /**
    * Calles static method in specified class with passed arguments
    * @param qualifier - target class name
    * @param method - method name to call
    * @param types - types of arguments
    * @param args - arguments for method
    * @return Object value of the method call
    */
   static Object invokeStaticMethodWithResult(String qualifier, String method, Class<?>[] types, Object... args) {
      if(args != null && args.length != types.length) { // don't match -> probably developer error
         throw new RuntimeException(String.format("Number of passed types (%d) "
                                                + "does not match number of passed arguments (%d)", types.length, args.length));
      }
      try {
         Class clazz = ReflectionCache.getClass(qualifier);
         Method m = clazz.getMethod(method, types);
         return m.invoke(null, args);
      } catch (Exception ex) {
         MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", qualifier, method), ex);
         if(THROW_EXCEPTIONS)
            throw new RuntimeException(ex);
         return null;
      }
   }

   /**
    * Cache of classes looked up by their names
    */
   static class ReflectionCache {

      /**
       * Hashtable keeps single get and put calls thread-safe, but the check and insert below are
       * not atomic, so two threads may both load a class; both store the same Class, so the result
       * does not change.
       */
      private static final Map<String, Class> CLASS_CACHE = new Hashtable<String, Class>();

      static Class<?> getClass(String qualifier) throws ClassNotFoundException {
         // Only successful lookups are cached; a missing class is looked up again on every call.
         if (CLASS_CACHE.containsKey(qualifier)) {
            return CLASS_CACHE.get(qualifier);
         }

         Class result = Class.forName(qualifier);
         CLASS_CACHE.put(qualifier, result);
         return result;
      }
   }

   /**
    * Get static field value of specified class
    * @param qualifair - target class name
    * @param fieldName - name of field to get
    * @return value of field
    */
   static Object getStaticField(String qualifair, String fieldName) {
      try {
         Class clazz = ReflectionCache.getClass(qualifair);
         Field field = clazz.getField(fieldName);
         return field.get(null);
      } catch (Exception ex) {
         MRGSLog.error(String.format("[REFLECTION] Fail to get static field %s.%s via reflection", qualifair, fieldName), ex);
         if(THROW_EXCEPTIONS)
            throw new RuntimeException(ex);
         return null;
      }
   }

   /**
    * Get value of enum
    * @param qualifair - target enum class name
    * @param value - name of enum constant to get
    * @return enum value
    */
   static Object getEnumValue(String qualifair, String value) {
      try {
         Class clazz = ReflectionCache.getClass(qualifair);
         // Returns null without logging when the class is not an enum.
         if (!clazz.isEnum())
            return null;
         Class<Enum> enumClass = (Class<Enum>)clazz;
         Enum[] values = enumClass.getEnumConstants();
         for (Enum val: values) {
            // Matching uses the declared constant name and is case-sensitive; no match returns
            // null.
            if (val.name().equals(value))
               return val;
         }
         return null;
      } catch (Exception ex) {
         MRGSLog.error(String.format("[REFLECTION] Fail to get enum value %s.%s via reflection", qualifair, value), ex);
         if(THROW_EXCEPTIONS)
            throw new RuntimeException(ex);
         return null;
      }
   }

   /**
    * Object-oriented wrapper for reflection.
    * Uses Java-reflection for creating instances of classes.
    */
   static class Instance {

      /**
       * Stays null when creation fails, which invokeMethod checks for before calling.
       */
      private Object mInstance;

      Instance() {
         this.mInstance = null;
      }

      Instance(Object instance) {
         this.mInstance = instance;
      }

      Object getOriginalInstance() {
         return mInstance;
      }

      private void create(Class<?> clazz) throws IllegalAccessException, InstantiationException {
         // Needs an accessible no-argument constructor; exceptions thrown by the constructor
         // itself propagate without being wrapped.
         mInstance = clazz.newInstance();
      }

      private void create(Class<?> clazz, Class<?>[] types, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
         // getConstructor finds public constructors only, matching the types exactly.
         Constructor ctr = clazz.getConstructor(types);
         mInstance = ctr.newInstance(args);
      }

      /**
       * Calles dynamic method on wrapped instance without arguments
       * @param methodName - method name to call
       */
      Object invokeMethod(String methodName) {
         return invokeMethod(methodName, new Class<?>[0]);
      }

      /**
       * Calles dynamic method on wrapped instance with passed arguments
       * @param methodName - method name to call
       * @param argTypes - types of arguments
       * @param args - arguments for method
       */
      Object invokeMethod(String methodName, Class<?>[] argTypes, Object... args) {
         // Mismatched counts throw before the null check, so this developer error is reported even
         // on an empty wrapper.
         if(args != null && args.length != argTypes.length) { // don't match -> probably developer error
            throw new RuntimeException(String.format("Number of passed types (%d) "
                                                   + "does not match number of passed arguments (%d)", argTypes.length, args.length));
         }
         if(mInstance == null) {
            // Null-object calls only log; THROW_EXCEPTIONS is not consulted here.
            MRGSLog.error(String.format("[REFLECTION] Cannot call dynamic method %s on null-object", methodName));
            return null;
         }
         try {
            Class clazz = mInstance.getClass();
            Method m = clazz.getMethod(methodName, argTypes);
            return m.invoke(mInstance, args);
         } catch (Exception ex) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", mInstance.getClass().getName(), methodName), ex);
            if(THROW_EXCEPTIONS)
               throw new RuntimeException(ex);
            return null;
         }
      }
   }

   /**
    * Creates instance of class without arguments in it's constructor
    * @param qualifair - class name to create instance of
    * @return wrapped instance of specified class
    */
   static Instance createInstance(String qualifair) {
      Instance result = new Instance();
      try {
         Class<?> clazz = ReflectionCache.getClass(qualifair);
         result.create(clazz);
      } catch (Exception ex) {
         MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", qualifair), ex);
         if(THROW_EXCEPTIONS)
            throw new RuntimeException(ex);
      }
      // Never null: on failure the wrapper holds no object, so check getOriginalInstance or rely
      // on invokeMethod's null guard.
      return result;
   }

   /**
    * Creates instance of class with arguments in it's constructor
    * @param qualifair - class name to create instance of
    * @param types - types of arguments of constructor of specified class
    * @param args - arguments of constructor of specified class
    * @return wrapped instance of specified class
    */
   static Instance createInstance(String qualifair, Class<?>[] types, Object... args) {
      Instance result = new Instance();
      try {
         Class<?> clazz = ReflectionCache.getClass(qualifair);
         result.create(clazz, types, args);
      } catch (Exception ex) {
         MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", qualifair), ex);
         if(THROW_EXCEPTIONS)
            throw new RuntimeException(ex);
      }
      // Never null; on failure the wrapper is empty, as with the no-argument overload.
      return result;
   }
}
