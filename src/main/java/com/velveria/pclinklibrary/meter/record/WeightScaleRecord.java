/*
 * Holds one decoded weighing. The first constructor fills the core fields; the second calls it and
 * then sets user id, body water, muscle and bone, the only fields that are not final.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.List;

/**
 * One weighing: weight, BMI and fat in tenths resolved to doubles, BMR in whole calories. A scale
 * that reports body composition (KNV) adds user id, water, muscle and bone; otherwise they are 0.
 */
public class WeightScaleRecord extends AbstractRecord {

    private final Date measureTime;
    private final int code;
    private final PCLinkLibraryEnum.GenderType gender;
    private final int height;
    private final double weight;
    private final int age;
    private final double bmi;
    private final int bmr;
    private final double bf;
    /**
     * Not final so the second constructor can set them after this(...); with the first constructor
     * they keep Java's defaults, 0 and 0.0, so a 0 here cannot be told apart from a value never
     * given.
     */
    private int userId;
    private double bodyWater;
    private double muscleWeight;
    private double boneWeight;

    /**
     * Core constructor: stores each argument as given with no range check, and measureTime by
     * reference rather than as a copy.
     */
    public WeightScaleRecord(final List<int[]> rawRxCmdList, final Date measureTime, final int code, final PCLinkLibraryEnum.GenderType gender,
            final int height, final double weight, final int age, final double bmi, final int bmr, final double bf) {
        super(rawRxCmdList);
        this.measureTime = measureTime;
        this.code = code;
        this.gender = gender;
        this.height = height;
        this.weight = weight;
        this.age = age;
        this.bmi = bmi;
        this.bmr = bmr;
        this.bf = bf;
    }

    /**
     * Extended constructor; it takes the same leading arguments in the same order, followed by the
     * four extra values.
     */
    public WeightScaleRecord(final List<int[]> rawRxCmdList, final Date measureTime, final int code, final PCLinkLibraryEnum.GenderType gender,
            final int height, final double weight, final int age, final double bmi, final int bmr, final double bf, final int userId,
            final double bodyWater, final double muscleWeight, final double boneWeight) {
        // Must come first, as Java requires of this(...); the core fields are therefore set before
        // the extra ones.
        this(rawRxCmdList, measureTime, code, gender, height, weight, age, bmi, bmr, bf);
        this.userId = userId;
        this.bodyWater = bodyWater;
        this.muscleWeight = muscleWeight;
        this.boneWeight = boneWeight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public int getCode() {
        return code;
    }

    public PCLinkLibraryEnum.GenderType getGender() {
        return gender;
    }

    public int getHeight() {
        return height;
    }

    public double getWeight() {
        return weight;
    }

    public int getAge() {
        return age;
    }

    public double getBmi() {
        return bmi;
    }

    public int getBmr() {
        return bmr;
    }

    public double getBf() {
        return bf;
    }

    /**
     * Returns 0 for a record built with the first constructor.
     */
    public int getUserId() {
        return userId;
    }

    public double getBodyWater() {
        return bodyWater;
    }

    public double getMuscleWeight() {
        return muscleWeight;
    }

    public double getBoneWeight() {
        return boneWeight;
    }
}
