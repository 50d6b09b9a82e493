// Stand-in for the platform's forms: the view service that calls a method of a control in the client.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
