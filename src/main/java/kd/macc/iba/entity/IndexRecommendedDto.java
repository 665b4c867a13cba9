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

    public IndexRecommendedDto() {
    }

    public IndexRecommendedDto(Long id, String number, String name, String groupName) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.groupName = groupName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
