/*
 * Progress payload nested two levels deep: the outer map's keys each select an inner map, and the
 * inner map's values are ChapterProgress entries.
 */
package in.pelverix.data.models;

import java.util.Map;

public class JourneyProgress {
    private boolean success;
    /**
     * A missing data key leaves this null, and either map level can be absent for a given key, so
     * lookups must null-check at both levels before reading a ChapterProgress.
     */
    private Map<String, Map<String, ChapterProgress>> data;

    public boolean isSuccess() {
        return success;
    }

    public Map<String, Map<String, ChapterProgress>> getData() {
        return data;
    }

    public static class ChapterProgress {
        private boolean completed;
        private int confidence;
        private int questionsCompleted;
        private String completionDate;

        public boolean isCompleted() {
            return completed;
        }

        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        public int getConfidence() {
            return confidence;
        }

        public void setConfidence(int confidence) {
            this.confidence = confidence;
        }

        public int getQuestionsCompleted() {
            return questionsCompleted;
        }

        public void setQuestionsCompleted(int questionsCompleted) {
            this.questionsCompleted = questionsCompleted;
        }

        public String getCompletionDate() {
            return completionDate;
        }

        public void setCompletionDate(String completionDate) {
            this.completionDate = completionDate;
        }
    }
}
