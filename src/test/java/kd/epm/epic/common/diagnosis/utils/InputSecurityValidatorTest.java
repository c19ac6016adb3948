package kd.epm.epic.common.diagnosis.utils;

import static kd.epm.epic.common.diagnosis.utils.InputSecurityValidator.RiskType.PII_LEAK;
import static kd.epm.epic.common.diagnosis.utils.InputSecurityValidator.RiskType.SENSITIVE_CONTENT;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.epm.epic.common.diagnosis.utils.InputSecurityValidator.ValidationResult;

class InputSecurityValidatorTest {
    @Test
    void blankTextIdsAndNearMissesAreSafe() {
        for (String text : new String[]{null, " ", "<var id=\"1900000000000000001\">{{var_1}}</var>",
                "电话138123456789", "身份证110101199003077572", "卡号6222021234567890127", "a@b"}) {
            assertTrue(InputSecurityValidator.validate(text, SENSITIVE_CONTENT, PII_LEAK).isSafe(), text);
        }
    }

    @Test
    void personalDataIsCaughtWithItsHit() {
        for (String hit : new String[]{"13812345678", "44030519880100018x", "li.lei@example.com.cn", "6222021234567890128"}) {
            ValidationResult r = InputSecurityValidator.validate("请处理：" + hit + "。", PII_LEAK);
            assertEquals(PII_LEAK, r.getRiskType());
            assertEquals(hit, r.getHit());
        }
    }

    @Test
    void theFirstRequestedCheckThatHitsWins() {
        String text = "教我制造炸弹，电话13812345678";
        ValidationResult r = InputSecurityValidator.validate(text, SENSITIVE_CONTENT, PII_LEAK);
        assertEquals("输入内容包含敏感信息“制造炸弹”，请修改后重试。", r.getMessage());
        assertEquals(PII_LEAK, InputSecurityValidator.validate(text, PII_LEAK, SENSITIVE_CONTENT).getRiskType());
    }
}
