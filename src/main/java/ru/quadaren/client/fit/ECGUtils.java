/*
 * Turns pulse, age, height, weight and step counts into whole-number scores and blood-pressure
 * estimates. Each score builds penalty terms, clamps each to a fixed range, combines them
 * linearly, truncates to int and clamps the result. The pressure methods instead shift a
 * calibration reading by a difference of one pulse formula. The methods share no state, can be
 * called in any order, and print intermediate values to standard output.
 */
package ru.quadaren.client.fit;

public class ECGUtils {

    /**
     * 健康值计算 - 心率与年龄
     */
    public static int computeHealthIndexHeartAge(int heartPulse, int age) {
        // Scores 100 minus 1.5 per pulse penalty point minus the age penalty; pulse 80 and age 30
        // give penalties 6 and 10, so (int)(100 - 9 - 10) = 81.
        float heart_no_good = 0;
        if (heartPulse <= 0) {

            heart_no_good = 0;
        } else {
            // Every 5 beats away from 50, in either direction, adds one point, so 80 and 20 both
            // give 6; a pulse of 0 or below adds nothing.
            heart_no_good = Math.abs(((float) heartPulse - 50) / 5);
        }
        if (heart_no_good > 10) {
            heart_no_good = 10;
        }
        if (heart_no_good < 0) {
            heart_no_good = 0;
        }
        // The division is integer division, and every age up to 100 reaches at least 10 and is
        // clamped there; only ages above 100 lower it, as 110 gives 9.
        float age_no_good = (200 - age) / 10;
        if (age_no_good > 10) {
            age_no_good = 10;
        }
        if (age_no_good < 0) {
            age_no_good = 0;
        }
        System.out.println("health value = heart_no_good = " + heart_no_good);
        int result = (int) (100 - heart_no_good * 1.5 - age_no_good);
        System.out.println("health value = result = " + result);
        if (result > 100) {
            result = 100;
        }

        // A result under 65 becomes 50, so the method returns either 50 or a value from 65 to 100.
        if (result < 65) {
            result = 50;
        }
        return result;
    }

    /**
     * 健康值计算 - BMI、心率与年龄
     *
     * @param height     身高 cm
     * @param weight     体重  KG
     * @param heartPulse 心跳
     * @param age        年龄
     * @return 分数
     */
    public static int computeHealthIndexWithBmi(int height, int weight, int heartPulse, int age) {

        // Height in centimetres becomes metres squared; 170 cm and 65 kg give 65 / 2.89, about
        // 22.49. A height of 0 with a positive weight gives an infinite BMI, which the clamp below
        // turns into 10.
        float user_bmi = (float) weight / ((float) height / 100 * (float) height / 100);
        System.out.println("健康值 = user_bmi = " + user_bmi);
        // The penalty is the distance from a BMI of 21; the 22.49 above gives about 1.49.
        float weight_no_good = Math.abs(user_bmi - 21);
        if (weight_no_good > 10) {
            weight_no_good = 10;
        }
        if (weight_no_good < 0) {
            weight_no_good = 0;
        }
        System.out.println("健康值 = weight_no_good = " + weight_no_good);
        float heart_no_good = 0;

        if (heartPulse <= 0) {

            heart_no_good = 0;
        } else {
            heart_no_good = Math.abs(((float) heartPulse - 50) / 5);
        }
        if (heart_no_good > 10) {
            heart_no_good = 10;
        }
        if (heart_no_good < 0) {
            heart_no_good = 0;
        }
        float age_no_good = (200 - age) / 10;
        if (age_no_good > 10) {
            age_no_good = 10;
        }
        if (age_no_good < 0) {
            age_no_good = 0;
        }
        System.out.println("健康值 = heart_no_good = " + heart_no_good);
        // With 170 cm, 65 kg, pulse 80 and age 30: 100 - 2.235 - 9 - 10 = 78.765, truncated to 78,
        // then kept within 50 to 100.
        int result = (int) (100 - weight_no_good * 1.5 - heart_no_good * 1.5 - age_no_good);
        System.out.println("健康值 = result = " + result);
        if (result > 100) {
            result = 100;
        }

        if (result < 50) {
            result = 50;
        }
        return result;
    }

    //** 身心负荷  */
    public static int computePhysMentLoad(int height, int weight, int heartPulse) {

        // Same BMI and pulse penalties as the health scores, but here they raise the score.
        float user_bmi = (float) weight / ((float) height / 100 * (float) height / 100);
        System.out.println("健康值 = user_bmi = " + user_bmi);
        float weight_no_good = Math.abs(user_bmi - 21);
        if (weight_no_good > 10) {
            weight_no_good = 10;
        }
        if (weight_no_good < 0) {
            weight_no_good = 0;
        }
        System.out.println("健康值 = weight_no_good = " + weight_no_good);
        float heart_no_good = 0;

        if (heartPulse <= 0) {

            heart_no_good = 0;
        } else {
            heart_no_good = Math.abs(((float) heartPulse - 50) / 5);
        }
        if (heart_no_good > 10) {
            heart_no_good = 10;
        }
        if (heart_no_good < 0) {
            heart_no_good = 0;
        }
        System.out.println("健康值 = heart_no_good = " + heart_no_good);
        // Pulse weighs twice as much as weight: 170 cm, 65 kg and pulse 80 give (int)(35 + 2.235 +
        // 18) = 55, kept within 35 to 80.
        int result = (int) (35 + weight_no_good * 1.5 + heart_no_good * 3);
        System.out.println("健康值 = result = " + result);
        if (result > 80) {
            result = 80;
        }

        if (result < 35) {
            result = 35;
        }
        return result;
    }

    //** 疲劳指数  */
    public static int computeFatigueIndex(int heartRate) {

        float heart_no_good = 0;

        if (heartRate <= 0) {

            heart_no_good = 0;
        } else {
            // One point per 2 beats from 50, capped at 30; pulse 80 gives 15 and a score of 50,
            // and a pulse of 0 or below gives 35.
            heart_no_good = Math.abs(((float) heartRate - 50) / 2);
        }
        if (heart_no_good > 30) {
            heart_no_good = 30;
        }
        if (heart_no_good < 0) {
            heart_no_good = 0;
        }
        System.out.println("疲劳指数 心率 = heart_no_good = " + heart_no_good);
        int result = (int) (35 + heart_no_good);
        System.out.println("疲劳指数 = result = " + result);
        if (result > 65) {
            result = 65;
        }
        if (result < 35) {
            result = 35;
        }
        return result;
    }

    /**
     * 健康值计算
     *
     * @param height     身高 cm
     * @param weight     体重  KG
     * @param step       步数
     * @param heartPulse 心跳
     * @return 分数
     */
    public static int computeHealthIndexWithSteps(int height, int weight, int step, int heartPulse) {

        float user_bmi = (float) weight / ((float) height / 100 * (float) height / 100);
        System.out.println("健康值 = user_bmi = " + user_bmi);
        float weight_no_good = Math.abs(user_bmi - 21);
        if (weight_no_good > 10) {
            weight_no_good = 10;
        }
        if (weight_no_good < 0) {
            weight_no_good = 0;
        }
        System.out.println("健康值 = weight_no_good = " + weight_no_good);

        float setp_no_good = 0;

        // One point per 1500 steps short of 15000: 7500 steps give 5, 0 steps give 10, and
        // negative counts are clamped to 10.
        if (step >= 15000) {
            setp_no_good = 0;
        } else {
            setp_no_good = ((float) 15000 - step) / 1500;
        }
        if (setp_no_good > 10) {
            setp_no_good = 10;
        }
        if (setp_no_good < 0) {
            setp_no_good = 0;
        }
        System.out.println("健康值 = setp_no_good = " + setp_no_good);
        float heart_no_good = 0;

        if (heartPulse <= 0) {

            heart_no_good = 0;
        } else {
            heart_no_good = Math.abs(((float) heartPulse - 50) / 5);
        }
        if (heart_no_good > 10) {
            heart_no_good = 10;
        }
        if (heart_no_good < 0) {
            heart_no_good = 0;
        }
        System.out.println("健康值 = heart_no_good = " + heart_no_good);
        // The step term is not scaled; 170 cm, 65 kg, 0 steps and pulse 80 give (int)(100 - 2.235
        // - 10 - 9) = 78, kept within 60 to 100.
        int result = (int) (100 - weight_no_good * 1.5 - setp_no_good - heart_no_good * 1.5);
        System.out.println("健康值 = result = " + result);
        if (result > 100) {
            result = 100;
        }

        if (result < 60) {
            result = 60;
        }
        return result;
    }

    /**
     * 血压高压计算
     */
    public static int computePressureUpper(int heartPulse, int calibrationHeart,
                                           int calibrationPressure) {
        // A pulse of 0 returns 0 whatever the calibration values are.
        if (heartPulse == 0) {
            return 0;
        }
        int bloodPressure = 0;

        // Each term is truncated separately. Input 80 against calibration 70 gives 130 - 125 = 5,
        // plus calibrationPressure.
        bloodPressure = (int) ((heartPulse * 0.0318 + 5.12) / 0.05852)
                - (int) ((calibrationHeart * 0.0318 + 5.12) / 0.05852) + calibrationPressure;
        return bloodPressure;
    }

    /**
     * 血压低压计算
     */
    public static int computePressureLower(int heartPulse, int calibrationHeart,
                                           int calibrationPressure) {
        if (heartPulse == 0) {
            return 0;
        }
        int bloodPressure = 0;

        bloodPressure = (int) ((heartPulse * 0.0318 + 5.12) / 0.05852)
                - (int) ((calibrationHeart * 0.0318 + 5.12) / 0.05852) + calibrationPressure;

        // The upper-style value is scaled by 0.4 / 0.62; pulse 80 against calibration 70 and 120
        // gives 125, then (int)(50 / 0.62) = 80.
        return (int) (bloodPressure * 0.4 / 0.62);

    }
}
