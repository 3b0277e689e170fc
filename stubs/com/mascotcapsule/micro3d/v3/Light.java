/*
 * Stand-in for the phone's MascotCapsule micro3d v3 renderer, so that the program runs in
 * MicroEmulator. It keeps only the members the program calls, draws nothing and reads no files.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    public Light(Vector3D direction, int directional, int ambient) {
    }
}
