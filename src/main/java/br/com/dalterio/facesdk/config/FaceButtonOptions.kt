package br.com.dalterio.facesdk.config

import android.graphics.Color
import android.util.Size
import java.io.Serializable

/**
 * Configuração de botão da biometria facial
 *
 * @property enabled Habilita o botão
 * @property backgroundColor Cor de fundo do botão
 * @property buttonPadding Espaçamento interno do botão
 * @property buttonSize Tamanho do botão
 * @property iconOptions Definições do ícone do botão
 * @property labelOptions Definições de texto do botão
 *
 */
class FaceButtonOptions(
    var enabled: Boolean = true,
    var backgroundColor: Int = Color.WHITE,
    var buttonPadding: Int = 0,
    var buttonSize: Size = Size(56, 56),
    var iconOptions: FaceIconOptions = FaceIconOptions(),
    var labelOptions: FaceTextOptions = FaceTextOptions()
) : Serializable
