/*
 * Stand-in for Minecraft's client settings (net.minecraft.client.Options), reduced to the camera
 * perspective and the field of view in degrees.
 */
package net.minecraft.client;

public class Options {
    private final CameraType cameraType;
    private final OptionInstance<Integer> fov;

    public Options(CameraType cameraType, int fov) {
        this.cameraType = cameraType;
        this.fov = new OptionInstance<>(fov);
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
