/*
 * Stand-in for GeckoLib's bone snapshot (com.geckolib.renderer.base.BoneSnapshot): one model bone's
 * rotation (radians), translation and scale for a frame, and whether it and its children are drawn.
 * Setters return the snapshot so calls chain.
 */
package com.geckolib.renderer.base;

/**
 * Holds one bone's pose as plain fields that the getters read back as set; rotation and
 * translation start at zero and scale at one, so a snapshot nobody changes leaves its bone unmoved
 * and unscaled.
 */
public class BoneSnapshot {
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1.0F, scaleY = 1.0F, scaleZ = 1.0F;
    private boolean skipRender;
    private boolean skipChildrenRender;

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public BoneSnapshot setRotX(float rotX) {
        this.rotX = rotX;
        return this;
    }

    public BoneSnapshot setRotY(float rotY) {
        this.rotY = rotY;
        return this;
    }

    public BoneSnapshot setRotZ(float rotZ) {
        this.rotZ = rotZ;
        return this;
    }

    public BoneSnapshot setRotation(float rotX, float rotY, float rotZ) {
        return setRotX(rotX).setRotY(rotY).setRotZ(rotZ);
    }

    public BoneSnapshot setTranslation(float posX, float posY, float posZ) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        return this;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getPosZ() {
        return posZ;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public BoneSnapshot setScaleZ(float scaleZ) {
        this.scaleZ = scaleZ;
        return this;
    }

    public BoneSnapshot setScale(float scaleX, float scaleY, float scaleZ) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        return setScaleZ(scaleZ);
    }

    public boolean isSkipRender() {
        return skipRender;
    }

    public boolean isSkipChildrenRender() {
        return skipChildrenRender;
    }

    public BoneSnapshot skipRender(boolean skip) {
        this.skipRender = skip;
        return this;
    }

    public BoneSnapshot skipChildrenRender(boolean skip) {
        this.skipChildrenRender = skip;
        return this;
    }
}
