package cn.zendarel.shanpao.pedometersdk.service;

import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class CalorieCalculator {

    private static Hashtable<String, SoftReference<DecimalFormat>> formatCache = new Hashtable<String, SoftReference<DecimalFormat>>();
    
    private static int computeCalories(double weight, double durationHours, double avgSpeed) {
        if (durationHours < 0.000001 || avgSpeed < 0.00001) {
            return 0;
        }else{
            double kmh = (avgSpeed * 60.0 * 60.0) / 1000.0;
            double mph = (kmh * 0.621371192);
            
            double mets = (mph*0.000455)+(0.0395+(0.00327*mph))+0.00701;
        
            double caloriesPerMinute = (weight/0.454) * mets;
            return (int)(caloriesPerMinute * durationHours);
        }
    }
    
    public static int estimateCalories(float weight, float height, double time, long step) {
    	if(weight==0){
    		weight=60;
    	}
    	if(height==0){
    		height=170;
    	}
    	float stride = 0.415F * height / 100.0F;
    	double avgSpeed = stride * step / time;
    	return computeCalories(weight, time / 60, avgSpeed);
    }
}
