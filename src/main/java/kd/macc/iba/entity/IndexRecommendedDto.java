/*
 * One index recommended to the user in the chat: its id, number, name and group name.
 * IndexRecommendedHelper builds the list and DialogueFormPlugin sends it to the chat page.
 */
package kd.macc.iba.entity;

import java.io.Serializable;

/**
 * 对话中推荐给用户的一个指标。
 */
public class IndexRecommendedDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String groupName;

    public IndexRecommendedDto(Long id, String number, String name, String groupName) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.groupName = groupName;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getGroupName() {
        return groupName;
    }
}
