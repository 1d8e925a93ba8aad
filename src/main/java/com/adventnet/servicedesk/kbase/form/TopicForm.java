/*
 * Holds the values of one topic request as bean properties, read and written through plain getters
 * and setters with no logic of their own. The fields cover the topic itself plus the delete-time
 * choices of where its solutions and subtopics go.
 */
package com.adventnet.servicedesk.kbase.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

/**
 * A knowledge-base topic on the topic pages: its id, name and parent (-1 for top level), and
 * on delete where its solutions and subtopics move (checkboxes "on").
 */
public class TopicForm extends SDPBaseForm {

    /**
     * Fixed so that serialized forms stay readable as long as the fields do not change
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private Long topicID;
    private String topicName;
    /**
     * Starts at -1, the top-level marker, so a form whose parent is never set describes a
     * top-level topic. The other Long fields start as null.
     */
    private Long parentTopicID = -1L;
    /**
     * Kept as text rather than Boolean, so a reader must compare it with "on" instead of reading a
     * flag. The same holds for moveSubTopics.
     */
    private String changeSolutionParent;
    private String moveSubTopics;
    /**
     * Read together with changeSolutionParent, as subTopicParentID is with moveSubTopics; the id
     * says where items go when the matching box is on.
     */
    private Long solutionParentID;
    private Long subTopicParentID;

    public Long getTopicID() {
        return topicID;
    }

    public void setTopicID(Long topicID) {
        this.topicID = topicID;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public Long getParentTopicID() {
        return parentTopicID;
    }

    public void setParentTopicID(Long parentTopicID) {
        this.parentTopicID = parentTopicID;
    }

    public String getChangeSolutionParent() {
        return changeSolutionParent;
    }

    public void setChangeSolutionParent(String changeSolutionParent) {
        this.changeSolutionParent = changeSolutionParent;
    }

    public String getMoveSubTopics() {
        return moveSubTopics;
    }

    public void setMoveSubTopics(String moveSubTopics) {
        this.moveSubTopics = moveSubTopics;
    }

    public Long getSolutionParentID() {
        return solutionParentID;
    }

    public void setSolutionParentID(Long solutionParentID) {
        this.solutionParentID = solutionParentID;
    }

    public Long getSubTopicParentID() {
        return subTopicParentID;
    }

    public void setSubTopicParentID(Long subTopicParentID) {
        this.subTopicParentID = subTopicParentID;
    }
}
