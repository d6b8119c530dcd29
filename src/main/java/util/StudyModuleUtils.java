/*
 * Filters a study data module's values by running a study group's query against the metadata file
 * mapped to each value. Values are matched to metadata files through their raw value. getValues
 * chooses between that filtered list and the full list, depending on whether groups act as
 * outputs.
 */
package util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import data.Variable;
import data.file.MetadataFile;
import data.module.DataModule;
import data.module.StudyGroup;
import data.module.StudyProperties;

/**
 * Selects the values of a study data module by the metadata of each value.
 */
public class StudyModuleUtils {

    /**
     * @return the values of the module whose metadata file satisfies the group's query (values
     *         without a metadata file are left out)
     */
    public static List<Variable> getMetadataValuesFromGroup(DataModule dm, StudyGroup group) {
        List<Variable> result = new ArrayList<Variable>();
        StudyProperties sp = dm.getStudyProperties();
        if (sp == null) {
            return result;
        }
        // The group's query becomes the where clause of an XQuery whose result is compared with
        // "true", so a value is kept only when its metadata satisfies the clause.
        String query = "where " + group.getQuery() + "\nreturn \"true\"";
        for (Variable v : dm.getValues()) {
            String metadataPath = sp.getMetadataFiles().get(v.getRawValue());
            if (metadataPath == null) {
                continue;
            }
            try {
                if (new MetadataFile(metadataPath).runXQuery(query, "true")) {
                    result.add(v);
                }
            } catch (Exception e) {
                // A failing query only logs a warning and drops that value; the remaining values
                // are still checked.
                Logger.getLogger(StudyModuleUtils.class.getName()).log(Level.WARNING, "Query of group " + group.getName() + " failed on " + metadataPath, e);
            }
        }
        return result;
    }

    /**
     * @return the values that the module gives on the output of this name: the values of the
     *         group of that name when groups are outputs, otherwise all its values
     */
    public static List<Variable> getValues(DataModule dm, String paramName) {
        StudyProperties sp = dm.getStudyProperties();
        if (sp != null && sp.isGroupAsOutput()) {
            StudyGroup group = sp.getStudyGroup(paramName);
            if (group != null) {
                return getMetadataValuesFromGroup(dm, group);
            }
        }
        return dm.getValues();
    }
}
