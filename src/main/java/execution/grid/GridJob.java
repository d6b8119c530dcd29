/*
 * Pairs a grid job id with the GridJobTemplate describing which node instance it runs; both are
 * fixed at construction. Equality compares the id and the template, while hashCode mixes the id
 * with the template's node and instance number.
 */
package execution.grid;

public class GridJob {
    
    private final String jobID;
    private final GridJobTemplate gridJobTemplate;

    public GridJob(String jobID, GridJobTemplate gridJobTemplate) {
        this.jobID = jobID;
        this.gridJobTemplate = gridJobTemplate;
    }

    public String getJobID() {
        return jobID;
    }

    public GridJobTemplate getGridJobTemplate() {
        return gridJobTemplate;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GridJob other = (GridJob) obj;
        // Two null ids count as equal.
        if ((this.jobID == null) ? (other.jobID != null) : !this.jobID.equals(other.jobID)) {
            return false;
        }
        // The template is dereferenced here and in hashCode and toString, so those calls require a
        // non-null template.
        return this.gridJobTemplate.equals(other.gridJobTemplate);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Each field is folded in as 17 * hash + value, starting from 7.
        hash = 17 * hash + (this.jobID != null ? this.jobID.hashCode() : 0);
        hash = 17 * hash + (this.gridJobTemplate.getExecutableNode() != null ? this.gridJobTemplate.getExecutableNode().hashCode() : 0);
        hash = 17 * hash + this.gridJobTemplate.getInstance();
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GridJob ");
        sb.append("[executableNode=");
        sb.append(gridJobTemplate.getExecutableNode().getName());
        sb.append(" instance=");
        sb.append(gridJobTemplate.getInstance());
        sb.append(" jobID=");
        sb.append(jobID);
        sb.append("]");
        return sb.toString();
    }
    
}
