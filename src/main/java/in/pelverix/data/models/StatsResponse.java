/*
 * Stats payload whose data object may carry today's minutes and questions, running totals, and
 * overall student, hour and rating figures. Parts absent from the JSON stay null for the nested
 * objects and zero for the numbers.
 */
package in.pelverix.data.models;

import com.google.gson.annotations.SerializedName;

public class StatsResponse {
    private boolean success;
    private StatsData data;

    public boolean isSuccess() {
        return success;
    }

    public StatsData getData() {
        return data;
    }

    public static class StatsData {
        /**
         * today and totals are nested objects, so getToday and getTotals return null when their
         * keys are missing, unlike the primitive counters below.
         */
        private TodayStats today;
        private Totals totals;
        
        @SerializedName("total_students")
        private int totalStudents;
        /**
         * totalHours is an int, so a fractional hours value makes Gson throw rather than round.
         */
        @SerializedName("total_hours")
        private int totalHours;
        @SerializedName("average_rating")
        private double averageRating;

        public TodayStats getToday() { return today; }
        public Totals getTotals() { return totals; }
        public int getTotalStudents() { return totalStudents; }
        public int getTotalHours() { return totalHours; }
        public double getAverageRating() { return averageRating; }
    }

    public static class TodayStats {
        private int minutes;
        private int questions;

        public int getQuestions() { return questions; }
        public int getMinutes() { return minutes; }
    }

    public static class Totals {
        private int total_minutes;
        private int total_questions;

        public int getTotalQuestions() { return total_questions; }
        public int getTotalMinutes() { return total_minutes; }
    }
}
