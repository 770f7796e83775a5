// Stand-in for the platform's lifecycle service type, which is not part of this project.
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    void start();

    void stop();

    boolean isStarted();
}
