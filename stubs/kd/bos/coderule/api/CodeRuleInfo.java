// Stands in for the platform's CodeRuleInfo: one numbering rule of a business object.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
