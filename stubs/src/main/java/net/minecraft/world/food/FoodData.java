/*
 * Stand-in for Minecraft's hunger state (net.minecraft.world.food.FoodData), reduced to what the mod calls.
 * Food level (0 to 20), saturation (never above the food level) and exhaustion.
 */
package net.minecraft.world.food;

public class FoodData {
    private static final int MAX_FOOD = 20;
    private static final float START_SATURATION = 5.0F;
    private static final float MAX_EXHAUSTION = 40.0F;

    private int foodLevel = MAX_FOOD;
    private float saturationLevel = START_SATURATION;
    private float exhaustionLevel;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = saturation;
    }

    /**
     * Eats food of the given nutrition; the saturation gained is the nutrition times the modifier
     * times two, and saturation never exceeds the food level.
     */
    public void eat(int nutrition, float saturationModifier) {
        foodLevel = Math.max(0, Math.min(MAX_FOOD, foodLevel + nutrition));
        saturationLevel = Math.max(0.0F, Math.min(foodLevel, saturationLevel + nutrition * saturationModifier * 2.0F));
    }

    public void addExhaustion(float exhaustion) {
        exhaustionLevel = Math.min(MAX_EXHAUSTION, exhaustionLevel + exhaustion);
    }
}
