/*
 * Stand-in for the phone's MascotCapsule micro3d v3 renderer, so that the program runs in
 * MicroEmulator. It keeps only the members the program calls, draws nothing and reads no files.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public final void lookAt(Vector3D position, Vector3D look, Vector3D up) {
    }

    public final void mul(AffineTrans left, AffineTrans right) {
    }

    public final void setRotationX(int angle) {
    }

    public final void setRotationY(int angle) {
    }
}
