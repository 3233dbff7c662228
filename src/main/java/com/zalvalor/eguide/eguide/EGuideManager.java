package com.zalvalor.eguide.eguide;

import com.zalvalor.eguide.api.ApiManager;
import com.zalvalor.eguide.api.Backend;

import java.util.HashSet;
import java.util.Set;

public class EGuideManager {
    private final ApiManager apiManager;
    private final Set<String> draftEGuides = new HashSet<>();

    public EGuideManager(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    public Backend getBackend() {
        return apiManager.getCurrentBackend();
    }

    public Set<String> getDraftEGuides() {
        return draftEGuides;
    }

    public boolean isDraftEGuide(String eGuideSlug) {
        return draftEGuides.contains(eGuideSlug);
    }

    public static class NoSelectedEGuide extends RuntimeException {
    }
}
