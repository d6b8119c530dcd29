/*
 * Holds the study settings of a data module: a group-as-output flag, an ordered list of named
 * groups, and an ordered map from data values to metadata files.
 */
package data.module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What makes a data module a study module: the metadata file of each data value and the groups
 * defined over the metadata. With groupAsOutput, each group is an output of its own.
 */
public class StudyProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean groupAsOutput;
    /**
     * Names are not checked for uniqueness; getStudyGroup returns the first match.
     */
    private final List<StudyGroup> studyGroups = new ArrayList<StudyGroup>();
    private final Map<String, String> metadataFiles = new LinkedHashMap<String, String>();

    public boolean isGroupAsOutput() {
        return groupAsOutput;
    }

    public void setGroupAsOutput(boolean groupAsOutput) {
        this.groupAsOutput = groupAsOutput;
    }

    public List<StudyGroup> getStudyGroupList() {
        // Returns a copy; add groups through addStudyGroup.
        return new ArrayList<StudyGroup>(studyGroups);
    }

    public void addStudyGroup(StudyGroup group) {
        studyGroups.add(group);
    }

    /**
     * @return the group with this name, or null
     */
    public StudyGroup getStudyGroup(String name) {
        for (StudyGroup g : studyGroups) {
            // A null name matches no group.
            if (g.getName().equals(name)) {
                return g;
            }
        }
        return null;
    }

    /**
     * @return the metadata file of each data value (raw value to metadata path), in order
     */
    public Map<String, String> getMetadataFiles() {
        // Returns the live map, so callers' changes go straight into these properties.
        return metadataFiles;
    }

    public void setMetadataFile(String value, String metadataPath) {
        // Setting a value again replaces its path but keeps its first position in the map.
        metadataFiles.put(value, metadataPath);
    }
}
